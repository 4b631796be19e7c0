/*
 * Applies one of four arithmetic operators to two operands and returns the result truncated toward
 * zero to two decimal places. The Double overload converts its inputs with BigDecimal.valueOf and
 * then follows the same steps as the BigDecimal overload.
 */
package unnamed;

import java.math.BigDecimal;

public class Calculator {

    public static BigDecimal calculate(Double d1, String operator, Double d2) {

        // valueOf goes through the double's shortest decimal string, so 0.1 becomes exactly 0.1
        // rather than its binary expansion. A null operand throws NullPointerException on
        // unboxing.
        BigDecimal b1 = BigDecimal.valueOf(d1);
        BigDecimal b2 = BigDecimal.valueOf(d2);


        // an unknown operator leaves the first operand unchanged
        BigDecimal result = b1;

        // Switching on a null operator throws NullPointerException.
        switch (operator) {
            case "+":
                result = b1.add(b2);
                break;
            case "-":
                result = b1.subtract(b2);
                break;
            case "x":
                result = b1.multiply(b2);
                break;
            case "/":
                // Division by zero throws ArithmeticException. Otherwise the quotient is cut to
                // two places, so 7 / 3 gives 2.33 and -7 / 3 gives -2.33.
                result = b1.divide(b2, 2, BigDecimal.ROUND_DOWN);
                break;

            default:
                break;
        }

        // Every case is truncated, including the unchanged b1 from an unknown operator, so 1.239 x
        // 1 returns 1.23.
        return result.setScale(2, BigDecimal.ROUND_DOWN);

    }

    public static BigDecimal calculate(BigDecimal b1, String operator, BigDecimal b2) {

        // an unknown operator leaves the first operand unchanged
        BigDecimal result = b1;

        switch (operator) {
            case "+":
                result = b1.add(b2);
                break;
            case "-":
                result = b1.subtract(b2);
                break;
            case "x":
                result = b1.multiply(b2);
                break;
            case "/":
                result = b1.divide(b2, 2, BigDecimal.ROUND_DOWN);
                break;

            default:
                break;
        }

        return result.setScale(2, BigDecimal.ROUND_DOWN);

    }
}
