/*
 * Contract for integer addition, used by the servlet and by MultiplicationImpl.
 */
package org.sample.calculator.addition.service;

public interface Addition {
	
	public int add(int numa, int numb);

}
