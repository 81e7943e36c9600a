/*
 * Adds two ints for the Addition service, first printing the operands to standard output.
 */
package org.sample.calculator.addition;

import org.sample.calculator.addition.service.Addition;

public class AdditionImpl implements Addition {


	@Override
	public int add(int numa, int numb) {
		System.out.println("Performing addition " + numa + " + " + numb);
		return numa + numb;
	}

}
