/*
 * Keeps the nesting of statistic messages for one thread: push links each new message as a child
 * of the current top and marks it not-sub when the stack is empty or the top has the same type,
 * pop stamps the end time, and peek and pop return null when empty.
 */
package com.peldelia.common.statistic.impl;

import com.allavan.common.statistic.StatisticMessage;

import java.util.Stack;

/**
 * 一个虚拟的堆纼.用于统计信息时维护消息的嵌套关系
 */
public class StatisticMessageStack {
	private Stack<StatisticMessage> stack = new Stack<StatisticMessage>();

	public void push(final StatisticMessage message) {
		if (stack.size() > 0) {
			if (message.getType().equals(stack.peek().getType()))
				message.setNotSub(true);
			message.setParent(stack.peek());
			stack.peek().addSubStatisticMessage(message);
		} else {
			message.setNotSub(true);
		}
		stack.push(message);
	}

	public StatisticMessage pop() {
		if (stack.size() > 0) {
			StatisticMessage message = stack.pop();
			message.setEndTime(System.currentTimeMillis());
			return message;
		} else {
			return null;
		}
	}

	public StatisticMessage peek() {
		if (stack.size() > 0) {
			return stack.peek();
		} else {
			return null;
		}
	}
}
