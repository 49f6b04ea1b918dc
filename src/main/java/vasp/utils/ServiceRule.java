/*
 * Holds a filter written as a JEP expression over named message fields. recompile builds a fresh
 * parser, declares each parameter as a variable and parses the expression. isFilter then binds
 * each parameter to the matching field of a RouteableMessage and treats a result near 1 as a
 * match. A rule whose parse failed, or one never compiled, never matches.
 */
package vasp.utils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.nfunk.jep.JEP;

import transport.message.RouteableMessage;

public class ServiceRule implements Serializable {
    private static Logger logger = Logger
        .getLogger(ServiceRule.class);
    
    private static final long serialVersionUID = 20091803145200L;
    
    /**
     * A set, so duplicate parameter names collapse into one variable; toString lists them in the
     * set's order.
     */
    protected Set<String> params = new HashSet<String>();
    String expression;
    JEP jep;

    public ServiceRule() {
    }

    public ServiceRule(String[] params, String expression) {
        recompile(params, expression);
    }

    /**
     * setParams must run before parsing because it replaces jep with a new parser and declares the
     * variables the expression refers to; a parse error sets jep to null.
     */
    public void recompile(String[] params, String expression) {
        setExpression(expression);
        setParams(params);
        try {
            jep.parseExpression(expression);
        } catch (Exception ex) {
            ex.printStackTrace();

            jep = null;
        }
    }

    private void setExpression(String expression){
    	this.expression = expression;
    }
    
    private void setParams(String[] params) {
        clearParams();
        if ((params != null) && (params.length > 0))
            for (String str: params) {
                this.params.add(str);
                jep.addVariable(str, new Object());
            }
    }
    
    private void clear() {
        clearParams();
        expression = "";
    }
    
    private void clearParams() {
        params.clear();
        jep = new JEP();
        jep.addStandardConstants();
        jep.addStandardFunctions();
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer("Rule[param={");
        int index = 0;
        for (String param : params) {
            if (index > 0)
                buff.append(",");
            index++;
            buff.append(param);
        }
        buff.append("},expression=").append(expression).append("]");
        return buff.toString();
    }

    public boolean isFilter(RouteableMessage request) {
        if (jep == null)
            return false;
        // A field missing from the request is bound to the empty string.
        for (String name : params) {
            Object value = (request.get(name) != null) ? request.get(name)
                : "";

            jep.setVarValue(name, value);
        }
        // Example: a result of 0.9995 counts as a match and 0.99 does not; an evaluation error
        // leaves val at 0, so there is no match.
        double val = 0;

        try {
            val = jep.getValue();
        } catch (Exception ex) {
            logger.error(ex);
        }

        // the rule matches when the expression evaluates to 1
        if (Math.abs(1 - val) < 0.001)
            return true;
        return false;
    }

    public boolean isInstance() {
        return expression != null;
    }
}
