/*
 * Serializable holder for one search criterion: a name, an int operator code and an array of
 * values, reachable both as public fields and through getters and setters.
 */
package com.ibm.ecm.util.od;

import java.io.Serializable;

public class ODCriteriaBean implements Serializable {

    public String criteriaName = null;
    
    /**
     * Stays -1 until a constructor or setter supplies a code.
     */
    public int operator = -1;
    public String values[] = null;
    
    public ODCriteriaBean()
    {
        
    }
    
    /**
     * The array is stored by reference, so later edits to the caller's array show through this
     * bean.
     */
    public ODCriteriaBean( String criteriaName, int operator, String values[] )
    {
        this.criteriaName = criteriaName;
        this.operator = operator;
        this.values = values;
    }
    
    public String getCriteriaName()
    {
        return criteriaName;
    }

    public void setCriteriaName(String s)
    {
        criteriaName = s;
    }

    public int getOperator()
    {
        return operator;
    }

    public void setOperator(int i)
    {
        operator = i;
    }

    public String[] getValues()
    {
        return values;
    }

    public void setValues(String[] strings)
    {
        values = strings;
    }
 
    
}
