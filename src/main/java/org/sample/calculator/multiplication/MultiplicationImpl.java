/*
 * Multiplies two ints by shift-and-add, calling the injected Addition service for every sum;
 * setAdditionService must run before multiply.
 */
package org.sample.calculator.multiplication;

import org.sample.calculator.addition.service.Addition;
import org.sample.calculator.multiplication.service.Multiplication;

public class MultiplicationImpl implements Multiplication {

	
    public Addition additionService;
	
    public void setAdditionService(Addition additionService){
        this.additionService = additionService;
    }

	@Override
	public int multiply(int numa, int numb) {
		System.out.println("Performing multiplication of " + numa + " * " + numb);
		int acum = 0;
		int addend = numb;
		int remaining = numa;
		// Example 6*5: bit 0 is clear, so only addend doubles to 10; then acum = 10, then 10+20 =
		// 30. The >>> shift stops a negative numa after 32 bits, leaving the product wrapped as
		// int arithmetic would.
		while (remaining != 0){
			if ((remaining & 1) != 0){
				acum = additionService.add(acum,addend);
			}
			remaining >>>= 1;
			if (remaining != 0){
				addend = additionService.add(addend,addend);
			}
		}
		return acum;
	}

}
