/*
 * Exposes a Spring PlatformTransactionManager through a begin/commit/rollback interface that keeps
 * a per-thread stack of TransactionStatus objects. begin builds a definition from the default one,
 * applies optional propagation and isolation values and pushes the status Spring returns. commit,
 * rollback, setRollbackOnly and getStatus act on the top of that stack and return without effect
 * or report no transaction when it is empty. Each begin must be paired with commit or rollback on
 * the same thread, innermost first.
 */
package com.peldelia.common.transaction.impl;

import com.allavan.common.transaction.ITransactionDefinition;
import com.peldelia.ext.common.transaction.IExtendedTransactionManager;

import java.util.Stack;

import javax.transaction.SystemException;

import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.jta.JtaTransactionObject;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * Spring Transaction Manager
 */
public class DefaultTransactionManager implements IExtendedTransactionManager {
    
    private PlatformTransactionManager manager;
    private ITransactionDefinition default_definition;
    /**
     * Each thread gets its own stack, so nested begin calls on one thread stack up while other
     * threads see none.
     */
    private ThreadLocal<Stack<TransactionStatus>> statusStack = new ThreadLocal<Stack<TransactionStatus>>() {
        protected synchronized Stack<TransactionStatus> initialValue() {
            return new Stack<TransactionStatus>();
        }
    };
    
    /**
     * Constructor
     */
    public DefaultTransactionManager(PlatformTransactionManager manager) {
        this(manager, null);
    }
    
    /**
     * Constructor
     */
    public DefaultTransactionManager(PlatformTransactionManager manager, ITransactionDefinition definition) {
        this.manager = manager;
        this.default_definition = (definition == null ? new DefaultTransactionDefinition() : definition);
    }
    
    public void begin(int... attrs) {
        assert attrs.length <= 2;
        
        // The wrapper shares the default's target, so the clone below is needed to change
        // propagation or isolation without altering the default for later calls.
        DefaultTransactionDefinition  definition = new DefaultTransactionDefinition(this.default_definition);
        
        DefaultTransactionDefinition cloneDefine = (DefaultTransactionDefinition) definition.clone();
        
        // Propagation Behavior
        if(attrs.length > 0){
            // attrs[0] sets propagation and attrs[1] isolation; e.g. begin() keeps both defaults
            // and begin(p) changes only propagation.
            cloneDefine.setPropagationBehavior(attrs[0]);
        }
        // Isolation Level
        if(attrs.length > 1){
            cloneDefine.setIsolationLevel(attrs[1]);
        }
        
        org.springframework.transaction.TransactionStatus 
            status = this.manager.getTransaction(cloneDefine);
        
       this.statusStack.get().push(status);
    }

    public void commit() {
        if(this.statusStack.get().isEmpty()){
            return;
        }
        
        TransactionStatus status = this.statusStack.get().peek();
        
        boolean globalRollbackOnly = false;
        try {
            // A status marked rollback-only by the global transaction is rolled back instead of
            // committed, and the flag is kept so the method can throw after the stack is handled.
            DefaultTransactionStatus st = ((DefaultTransactionStatus)status);
            if(st.isGlobalRollbackOnly()){
                globalRollbackOnly = true;
                this.manager.rollback(st);
            }else{
                this.manager.commit(st);
            }
        } finally {
            // pop only once the transaction has completed
            if(status.isCompleted()){
                // If commit fails before completion the status stays on top, so a following
                // rollback() can still act on it.
                this.statusStack.get().pop();
            }
        }
        
        // Tells the caller the work was rolled back rather than committed, whether the local or
        // the global rollback-only flag caused it.
        if(status.isRollbackOnly() || globalRollbackOnly){
            throw new IllegalStateException("Transaction rolled back because it has been marked as rollback-only");
        }
    }
    
    public void rollback() {
        if(this.statusStack.get().isEmpty()){
            return;
        }
        
        TransactionStatus status = this.statusStack.get().peek();

        try {
            this.manager.rollback(status);
        } finally {
            // pop only once the transaction has completed
            if(status.isCompleted()){
                this.statusStack.get().pop();
            }
        }
    }

    /**
     * 设置事务为只回滚
     */
    public void setRollbackOnly() {
        if(this.statusStack.get().isEmpty()){
            return;
        }
        
        DefaultTransactionStatus status = (DefaultTransactionStatus) this.statusStack.get().peek();
        
        // For JTA the flag is set on the UserTransaction itself so it reaches the global
        // transaction; other transaction types set it only on the local status.
        if(status.getTransaction() instanceof JtaTransactionObject){
            JtaTransactionObject txObject = (JtaTransactionObject)status.getTransaction();
            try {
                if(txObject.getUserTransaction().getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION){
                    // only if a transaction is associated with the current thread.
                    txObject.getUserTransaction().setRollbackOnly();
                }
            }
            catch (IllegalStateException ex) {
                // UserTransaction throws IllegalStateException when no transaction is associated;
                // it is reported as Spring's NoTransactionException.
                throw new NoTransactionException("No active JTA transaction");
            }
            catch (SystemException ex) {
                throw new TransactionSystemException("JTA failure on setRollbackOnly", ex);
            }
        }else{
            status.setRollbackOnly();
        }
    }

    /**
     * 返回当前的事务状态.
     */
    public Status getStatus() {
        if(this.statusStack.get().isEmpty()){
            return Status.STATUS_NO_TRANSACTION;
        }
        
        // Checks run from no transaction to completed to rollback-only, so a completed status
        // reports completed even if it was marked rollback-only.
        DefaultTransactionStatus status = (DefaultTransactionStatus) this.statusStack.get().peek();
        if(status == null){
            return Status.STATUS_NO_TRANSACTION;
        }else if(!status.hasTransaction()){
            return Status.STATUS_NO_TRANSACTION;
        }else if(status.isCompleted()){
            return Status.STATUS_COMPLETED;
        }else if(status.isRollbackOnly()){
            return Status.STATUS_MARKED_ROLLBACK;
        }
        return Status.STATUS_ACTIVE;
    }

    /**
     * @return  TransactionStatus 事务状态
     */
    public TransactionStatus getTransactionStatus(String dsName) {
        // Returns the current thread's innermost status, or null when no transaction was begun on
        // it.
        Stack<TransactionStatus> stack = this.statusStack.get();
        if(stack !=  null && stack.size() > 0){
            return this.statusStack.get().peek();
        }
        return null;
    }
}
