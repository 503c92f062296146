/*
 * Parses a Molang-like text once into a tree of DoubleUnaryOperator closures, so evaluating later
 * only calls lambdas with the animation time. The Parser is recursive descent with the usual
 * precedence: sum calls product, product calls unary, unary calls primary, and parentheses and
 * arguments start over at sum. Any parse error is raised as IllegalArgumentException and compile
 * turns it, or leftover text, into a null result. The input is lowercased first, so function and
 * query names match regardless of case.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;

/**
 * A compiled Molang-style expression of the animation time: arithmetic, query.anim_time and the common
 * math functions, with angles in degrees as in Molang.
 */
public final class AnimationExpression {
    /**
     * Keys join the name with the argument count, so a known function called with the wrong number
     * of arguments is rejected as unknown. Trig takes and returns degrees: math.sin(90) is 1.
     * math.mod keeps the sign of the first argument (-7 mod 3 is -1), math.trunc cuts toward zero,
     * and math.clamp takes value, min, max.
     */
    private static final Map<String, ToDoubleFunction<double[]>> FUNCTIONS = Map.ofEntries(
            Map.entry("math.sin/1", a -> Math.sin(Math.toRadians(a[0]))),
            Map.entry("math.cos/1", a -> Math.cos(Math.toRadians(a[0]))),
            Map.entry("math.asin/1", a -> Math.toDegrees(Math.asin(a[0]))),
            Map.entry("math.acos/1", a -> Math.toDegrees(Math.acos(a[0]))),
            Map.entry("math.atan/1", a -> Math.toDegrees(Math.atan(a[0]))),
            Map.entry("math.atan2/2", a -> Math.toDegrees(Math.atan2(a[0], a[1]))),
            Map.entry("math.abs/1", a -> Math.abs(a[0])),
            Map.entry("math.sqrt/1", a -> Math.sqrt(a[0])),
            Map.entry("math.exp/1", a -> Math.exp(a[0])),
            Map.entry("math.ln/1", a -> Math.log(a[0])),
            Map.entry("math.pow/2", a -> Math.pow(a[0], a[1])),
            Map.entry("math.floor/1", a -> Math.floor(a[0])),
            Map.entry("math.ceil/1", a -> Math.ceil(a[0])),
            Map.entry("math.round/1", a -> Math.round(a[0])),
            Map.entry("math.trunc/1", a -> (long) a[0]),
            Map.entry("math.mod/2", a -> a[0] % a[1]),
            Map.entry("math.min/2", a -> Math.min(a[0], a[1])),
            Map.entry("math.max/2", a -> Math.max(a[0], a[1])),
            Map.entry("math.clamp/3", a -> Math.max(a[1], Math.min(a[2], a[0]))),
            Map.entry("math.lerp/3", a -> a[0] + (a[1] - a[0]) * a[2]));

    private final DoubleUnaryOperator body;

    private AnimationExpression(DoubleUnaryOperator body) {
        this.body = body;
    }

    /** Compiles the text, or returns null when it is not a supported expression. */
    public static AnimationExpression compile(String source) {
        try {
            // A null source throws NullPointerException here, which the catch below does not
            // handle.
            Parser parser = new Parser(source.toLowerCase(Locale.ROOT));
            DoubleUnaryOperator body = parser.sum();
            // Text left after a complete expression, such as "1 2", makes the whole compile fail.
            return parser.atEnd() ? new AnimationExpression(body) : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public double evaluate(double time) {
        return body.applyAsDouble(time);
    }

    public static AnimationExpression negated(AnimationExpression expression) {
        // Wraps the compiled closure instead of reparsing; a null expression stays null.
        return expression == null ? null : new AnimationExpression(t -> -expression.evaluate(t));
    }

    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        boolean atEnd() {
            skipSpace();
            return pos == text.length();
        }

        /**
         * Left-associative: "1 - 2 - 3" builds (1 - 2) - 3 = -4. The operands are copied into l
         * and r because lambdas need effectively final variables.
         */
        DoubleUnaryOperator sum() {
            DoubleUnaryOperator left = product();
            while (true) {
                if (accept('+')) {
                    DoubleUnaryOperator l = left, r = product();
                    left = t -> l.applyAsDouble(t) + r.applyAsDouble(t);
                } else if (accept('-')) {
                    DoubleUnaryOperator l = left, r = product();
                    left = t -> l.applyAsDouble(t) - r.applyAsDouble(t);
                } else {
                    return left;
                }
            }
        }

        /**
         * Binds tighter than sum, so "1 + 2 * 3" gives 7; division by zero follows double rules
         * and gives Infinity or NaN.
         */
        DoubleUnaryOperator product() {
            DoubleUnaryOperator left = unary();
            while (true) {
                if (accept('*')) {
                    DoubleUnaryOperator l = left, r = unary();
                    left = t -> l.applyAsDouble(t) * r.applyAsDouble(t);
                } else if (accept('/')) {
                    DoubleUnaryOperator l = left, r = unary();
                    left = t -> l.applyAsDouble(t) / r.applyAsDouble(t);
                } else {
                    return left;
                }
            }
        }

        /**
         * Signs may repeat, so "--2" is 2, and a sign binds tighter than * or /.
         */
        DoubleUnaryOperator unary() {
            if (accept('-')) {
                DoubleUnaryOperator operand = unary();
                return t -> -operand.applyAsDouble(t);
            }
            if (accept('+')) {
                return unary();
            }
            return primary();
        }

        DoubleUnaryOperator primary() {
            if (accept('(')) {
                DoubleUnaryOperator inner = sum();
                expect(')');
                return inner;
            }
            skipSpace();
            int start = pos;
            // A number is a run of digits and dots with no exponent; a lone "." reaches
            // parseDouble and fails.
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
                double value = Double.parseDouble(text.substring(start, pos));
                return t -> value;
            }
            // Names may hold letters, digits, '_' and '.'; when nothing matches, the name is empty
            // and the switch below rejects it, so "2 *" fails to compile.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
                    || text.charAt(pos) == '.')) pos++;
            String name = text.substring(start, pos);
            if (!accept('(')) {
                return switch (name) {
                    // The animation time is the only variable; math.pi is the only named constant.
                    case "query.anim_time", "q.anim_time" -> t -> t;
                    case "math.pi" -> t -> Math.PI;
                    default -> throw new IllegalArgumentException("Unknown name: " + name);
                };
            }
            List<DoubleUnaryOperator> args = new ArrayList<>();
            // An empty argument list parses, but no zero-argument function is in the table, so it
            // fails at the lookup.
            if (!accept(')')) {
                do {
                    args.add(sum());
                } while (accept(','));
                expect(')');
            }
            ToDoubleFunction<double[]> function = FUNCTIONS.get(name + "/" + args.size());
            if (function == null) {
                throw new IllegalArgumentException("Unknown function: " + name);
            }
            DoubleUnaryOperator[] operands = args.toArray(DoubleUnaryOperator[]::new);
            return t -> {
                // A fresh argument array is allocated on every evaluation.
                double[] values = new double[operands.length];
                for (int i = 0; i < operands.length; i++) {
                    values[i] = operands[i].applyAsDouble(t);
                }
                return function.applyAsDouble(values);
            };
        }

        private boolean accept(char c) {
            // Whitespace is skipped before each token check, so spaces may appear between any
            // tokens.
            skipSpace();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!accept(c)) {
                // Thrown as IllegalArgumentException so that compile can turn it into null.
                throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
            }
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }
    }
}
