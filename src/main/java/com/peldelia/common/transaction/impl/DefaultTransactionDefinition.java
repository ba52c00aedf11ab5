/*
 * Adapts Spring's DefaultTransactionDefinition to the ITransactionDefinition interface by holding
 * one Spring definition and forwarding every getter and setter to it. getTarget exposes the
 * wrapped object so another wrapper can share it, while clone builds a separate Spring definition
 * copied from this one, so changes to the clone leave the original unchanged.
 */
package com.peldelia.common.transaction.impl;

import com.allavan.common.transaction.ITransactionDefinition;

/**
 * DefaultTransactionDefinition
 */
public final class DefaultTransactionDefinition implements ITransactionDefinition {
    
    /**
     * The wrapped Spring object; it is shared, not copied, when the second constructor or
     * setTarget is used.
     */
    private org.springframework.transaction.support.DefaultTransactionDefinition definition;
    
    /**
     * Default constructor
     */
    public DefaultTransactionDefinition() {
        definition = new org.springframework.transaction.support.DefaultTransactionDefinition();
    }
    
    /**
     * Constructor
     * @param definition If definition is DefaultTransactionDefinition's instance
     */
    public DefaultTransactionDefinition(ITransactionDefinition definition) {
        // Reuses the other definition's target, so both wrappers change the same Spring object; a
        // target of another type fails with ClassCastException.
        this.definition = ((org.springframework.transaction.support.DefaultTransactionDefinition)definition.getTarget());
    }
    /**
     * @return int
     */
    public int getIsolationLevel() {
        return definition.getIsolationLevel();
    }

    /**
     * @return String
     */
    public String getName() {
        return definition.getName();
    }

    /**
     * @return int
     */
    public int getPropagationBehavior() {
        return definition.getPropagationBehavior();
    }

    /**
     * @return int
     */
    public int getTimeout() {
        return definition.getTimeout();
    }

    /**
     * @return boolean
     */
    public boolean isReadOnly() {
        return definition.isReadOnly();
    }

    public void setIsolationLevel(int isolationLevel) {
        definition.setIsolationLevel(isolationLevel);
    }

    public void setIsolationLevelName(String constantName) throws IllegalArgumentException {
        definition.setIsolationLevelName(constantName);
    }

    public void setName(String name) {
        definition.setName(name);
    }

    public void setPropagationBehavior(int propagationBehavior) {
        definition.setPropagationBehavior(propagationBehavior);
    }

    public void setPropagationBehaviorName(String constantName) throws IllegalArgumentException {
        definition.setPropagationBehaviorName(constantName);
    }

    public void setReadOnly(boolean readOnly) {
        definition.setReadOnly(readOnly);
    }

    public void setTimeout(int timeout) {
        definition.setTimeout(timeout);
    }

    public Object getTarget() {
        return definition;
    }

    public void setTarget(Object target) {
        // Replaces the wrapped definition; anything other than a Spring
        // DefaultTransactionDefinition throws ClassCastException.
        this.definition = (org.springframework.transaction.support.DefaultTransactionDefinition) target;
    }

    
    /**
     * @see com.allavan.common.transaction.ITransactionDefinition#clone()
     */
    public ITransactionDefinition clone() {
        // Spring's copy constructor copies propagation, isolation, timeout, read-only flag and
        // name into a new object.
        org.springframework.transaction.support.DefaultTransactionDefinition define = 
            new org.springframework.transaction.support.DefaultTransactionDefinition(this.definition);
        
        // The fresh definition made by the no-argument constructor is replaced at once by the
        // copy.
        DefaultTransactionDefinition defineWraper = new DefaultTransactionDefinition();
        defineWraper.setTarget(define);
        return defineWraper;
    }

}
