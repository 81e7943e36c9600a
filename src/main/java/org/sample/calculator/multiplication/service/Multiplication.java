/*
 * Contract for integer multiplication, looked up by the servlet through JNDI.
 */
package org.sample.calculator.multiplication.service;

public interface Multiplication {
	
	public int multiply(int numa, int numb);

}
