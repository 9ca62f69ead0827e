package git.chexson.chexsonsaeutils.item.custompatternprovider;

/**
 * 可扩展自定义样板物品的标记接口。
 */
public interface CustomPatternExpandableItem {
}
