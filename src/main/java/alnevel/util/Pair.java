/*
 * Holds two values of independent types that can be read and replaced at any time; both stay null
 * when the no-argument constructor is used.
 */
package alnevel.util;

import java.io.Serializable;

/**
 * 2つの値の組
 * 
 * @param <A> 1つ目の値
 * @param <B> 2つ目の値
 */
public class Pair<A, B> implements Serializable {
	private A one;
	private B two;

	public Pair() {
	}

	public Pair(A aOne, B aTwo) {
		this.one = aOne;
		this.two = aTwo;
	}

	public A getOne() {
		return this.one;
	}

	public void setOne(A aOne) {
		this.one = aOne;
	}

	public B getTwo() {
		return this.two;
	}

	public void setTwo(B aTwo) {
		this.two = aTwo;
	}
}
