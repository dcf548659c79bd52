/*
 * Holds three values of independent types, each readable and replaceable on its own; the
 * no-argument constructor leaves all three null, so getters return null until a setter or the full
 * constructor has assigned them.
 */
package alnevel.util;

import java.io.Serializable;

/**
 * 3つの値の組
 * @param <A> 値1
 * @param <B> 値2
 * @param <C> 値3
 */
public class Trio<A, B, C> implements Serializable {
	private A one;
	private B two;
	private C three;

	/** コンストラクタ */
	public Trio() {
	}

	/** コンストラクタ */
	public Trio(A aOne, B aTwo, C aThree) {
		this.one = aOne;
		this.two = aTwo;
		this.three = aThree;
	}

	public A getOne() {
		return one;
	}

	public void setOne(A aOne) {
		this.one = aOne;
	}

	public B getTwo() {
		return two;
	}

	public void setTwo(B aTwo) {
		this.two = aTwo;
	}

	public C getThree() {
		return three;
	}

	public void setThree(C aThree) {
		this.three = aThree;
	}
}
