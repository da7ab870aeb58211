package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP client's formula item: the cell written (left) and the expression computed.
 */
public abstract class AbstractLambdaExpressionItem {
    private String expressLeft;
    private String expression;

    public void setExpressLeft(String left) {
        this.expressLeft = left;
    }

    public String getExpressLeft() {
        return expressLeft;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
