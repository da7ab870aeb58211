package kd.bos.olap.dataSources;

/**
 * Stand-in for the OLAP client's FEL formula item.
 */
public class FelLambdaExpressionItem extends AbstractLambdaExpressionItem {
}
