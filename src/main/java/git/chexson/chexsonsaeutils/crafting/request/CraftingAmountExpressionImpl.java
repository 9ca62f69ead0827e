/*
 * Turns amount text into an exact base-unit count and back. parse strips grouping characters and
 * hands the text to Parser, whose expression, term and factor methods share one position cursor
 * and combine Fraction values; parse then checks that the text was used up and that the scaled
 * result is a positive whole number. format divides back, falling back to a fraction when the
 * decimal does not terminate.
 */
package git.chexson.chexsonsaeutils.crafting.request;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Optional;

/**
 * Reads {@code + - * /}, parentheses and decimal numbers with exact fractions, then scales the
 * result by the amount per unit; it must come out a positive whole number of base units. For
 * example, "1.5" at 1000 per unit is 1500, and "(2+1)*64" at 1 per unit is 192.
 */
public final class CraftingAmountExpressionImpl implements CraftingAmountExpression {
    @Override
    public Optional<BigInteger> parse(String text, int amountPerUnit) {
        // A unit size of zero or less can never scale to a positive count, so no parsing is tried.
        if (text == null || amountPerUnit <= 0) {
            return Optional.empty();
        }
        try {
            // So "1,000" and "1_000" both read as 1000.
            var parser = new Parser(text.replace(",", "").replace("_", ""));
            Fraction value = parser.expression();
            parser.skipSpaces();
            // Leftover text, such as the second 5 in "5 5", invalidates the whole input.
            if (parser.position != parser.text.length()) {
                return Optional.empty();
            }
            Fraction scaled = value.multiply(new Fraction(BigInteger.valueOf(amountPerUnit), BigInteger.ONE));
            // Lowest terms make a denominator of one mean a whole count: "1/3" at 1000 per unit is
            // 1000/3 and is refused, while "0.5" gives 500.
            if (!scaled.denominator.equals(BigInteger.ONE) || scaled.numerator.signum() <= 0) {
                return Optional.empty();
            }
            return Optional.of(scaled.numerator);
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    @Override
    public String format(BigInteger amount, int amountPerUnit) {
        if (amountPerUnit == 1) {
            return amount.toString();
        }
        try {
            // Without a MathContext the division throws when it does not terminate; toPlainString
            // keeps 3000 from showing as 3E+3.
            return new BigDecimal(amount).divide(BigDecimal.valueOf(amountPerUnit)).stripTrailingZeros().toPlainString();
        } catch (ArithmeticException nonTerminating) {
            // For example, 1 at 3 per unit gives "1/3", which parse reads back as 1.
            return amount + "/" + amountPerUnit;
        }
    }

    /** An exact fraction with a positive denominator, kept in lowest terms. */
    private record Fraction(BigInteger numerator, BigInteger denominator) {
        /**
         * Normalizing here lets parse test wholeness by the denominator alone; for example,
         * 125/100 becomes 5/4.
         */
        private Fraction {
            if (denominator.signum() == 0) {
                throw new ArithmeticException("division by zero");
            }
            if (denominator.signum() < 0) {
                numerator = numerator.negate();
                denominator = denominator.negate();
            }
            BigInteger gcd = numerator.gcd(denominator);
            if (gcd.signum() != 0 && !gcd.equals(BigInteger.ONE)) {
                numerator = numerator.divide(gcd);
                denominator = denominator.divide(gcd);
            }
        }

        Fraction add(Fraction other) {
            return new Fraction(numerator.multiply(other.denominator).add(other.numerator.multiply(denominator)),
                    denominator.multiply(other.denominator));
        }

        Fraction negate() {
            return new Fraction(numerator.negate(), denominator);
        }

        Fraction multiply(Fraction other) {
            return new Fraction(numerator.multiply(other.numerator), denominator.multiply(other.denominator));
        }

        /**
         * A zero divisor gives a zero denominator, which the constructor rejects.
         */
        Fraction divide(Fraction other) {
            return new Fraction(numerator.multiply(other.denominator), denominator.multiply(other.numerator));
        }
    }

    private static final class Parser {
        private final String text;
        private int position;

        private Parser(String text) {
            this.text = text;
        }

        private void skipSpaces() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        /**
         * Whitespace is skipped first, so spaces may surround any operator or parenthesis.
         */
        private boolean take(char c) {
            skipSpaces();
            if (position < text.length() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Lowest precedence, grouping left: "10-2-3" is 5.
         */
        private Fraction expression() {
            Fraction value = term();
            while (true) {
                if (take('+')) {
                    value = value.add(term());
                } else if (take('-')) {
                    value = value.add(term().negate());
                } else {
                    return value;
                }
            }
        }

        /**
         * Binds tighter than + and -, also grouping left: "8/2/2" is 2.
         */
        private Fraction term() {
            Fraction value = factor();
            while (true) {
                if (take('*')) {
                    value = value.multiply(factor());
                } else if (take('/')) {
                    value = value.divide(factor());
                } else {
                    return value;
                }
            }
        }

        private Fraction factor() {
            // The recursion allows "--5" as 5; a negative total is refused later by parse.
            if (take('-')) {
                return factor().negate();
            }
            if (take('(')) {
                Fraction value = expression();
                if (!take(')')) {
                    throw new IllegalArgumentException("missing )");
                }
                return value;
            }
            skipSpaces();
            int start = position;
            // No sign or exponent is accepted here, so the BigDecimal scale is never negative.
            while (position < text.length() && (Character.isDigit(text.charAt(position)) || text.charAt(position) == '.')) {
                position++;
            }
            String number = text.substring(start, position);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("number expected");
            }
            BigDecimal decimal = new BigDecimal(number);
            BigInteger unscaled = decimal.unscaledValue();
            // A scale of s gives the unscaled value over 10^s; for example, "1.25" is 125/100.
            return decimal.scale() > 0
                    ? new Fraction(unscaled, BigInteger.TEN.pow(decimal.scale()))
                    : new Fraction(decimal.toBigIntegerExact(), BigInteger.ONE);
        }
    }
}
