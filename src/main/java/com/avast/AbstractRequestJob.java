/*
 * Base request job with three flags fixed at construction: one-way, asynchronous and an order key.
 * The RequestJob getters return them unchanged.
 */
package com.avast;

import com.avast.cloud.RequestJob;

public abstract class AbstractRequestJob<RESPONSE> implements RequestJob<RESPONSE> {
	private final Object orderKey;
	private final boolean asynchronous;
	private final boolean oneWay;

	/**
	 * The no-argument form makes a two-way, asynchronous job with a null order key.
	 */
	public AbstractRequestJob() {
		this(false, true, null);
	}

	public AbstractRequestJob(boolean oneWay, boolean asynchronous) {
		this(oneWay, asynchronous, null);
	}

	public AbstractRequestJob(boolean oneWay, boolean asynchronous, Object orderKey) {
		this.oneWay = oneWay;
		this.asynchronous = asynchronous;
		this.orderKey = orderKey;
	}

	@Override
	public boolean isOneWay() {
		return oneWay;
	}

	@Override
	public boolean isAsynchronous() {
		return asynchronous;
	}

	@Override
	public Object getOrderKey() {
		return orderKey;
	}
}
