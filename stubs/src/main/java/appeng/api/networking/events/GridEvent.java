// Stand-in for AE2's appeng.api.networking.events.GridEvent: an event posted to a grid's services.
package appeng.api.networking.events;

public abstract class GridEvent {
}
