/*
 * Serves a one-page calculator form. GET and POST both read num1, num2 and operation, parse them
 * as integers, and fetch the Addition or Multiplication service through JNDI by its interface
 * name. postResults then writes the page, echoing the inputs into the form through escapeHtml and
 * showing the result or an error heading. Bad numbers and a failed lookup both still end in the
 * form being written.
 */
package org.sample.calculator.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sample.calculator.addition.service.Addition;
import org.sample.calculator.multiplication.service.Multiplication;

/**
 * Servlet implementation class CalculatorServlet
 */
@WebServlet("/CalculatorServlet")
public class CalculatorServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
    /**
     * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is handled like POST, so query-string requests render the same page.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String value_num1 = request.getParameter("num1");
		String value_num2 = request.getParameter("num2");
		String value_operation = request.getParameter("operation");
		
		// Missing or empty parameters fall back to 0 and operation 1 (addition).
		Integer number1 = 0;
		Integer number2 = 0;
		Integer result = 0;
		int operation = 1;

		PrintWriter writer = null;
		try {
			writer = response.getWriter();
		} catch (IOException e1) {
			// Dump the stack but then just return if writing the response fails.
			e1.printStackTrace();
		}
		
		// Without a writer nothing can be sent, so the request ends here.
		if ( writer == null){
			return;
		}
		
		try {
			
			if (value_operation != null && !value_operation.isEmpty()){
				operation = Integer.parseInt(value_operation);
			}
			
			if (value_num1 != null && !value_num1.isEmpty()){
				number1 = Integer.parseInt(value_num1);
			}
			
			if (value_num2 != null && !value_num2.isEmpty()){
				number2 = Integer.parseInt(value_num2);
			}
		} catch (NumberFormatException nfe){
			// Operation is parsed first, so a bad number still shows the chosen operation, while a
			// bad operation shows the default 1. The raw strings are echoed so the user sees what
			// failed.
			postResults (writer, value_num1, value_num2, operation, result.toString(), "Unsupported operation, please try integer parameters");
			return;
		}
		
		try {
			
			// A NamingException shows the form with an error heading.
			InitialContext ctx = new InitialContext();
			
			// Values other than 1 or 2 leave result at 0 and render the form with no error heading
			// and no option selected.
			switch (operation) {
			case 1:
				
				Addition addservice = (Addition) ctx.lookup("osgi:service/" + Addition.class.getName());
				result = addservice.add(number1, number2);
				break;

			case 2:
				Multiplication multservice = (Multiplication)ctx.lookup("osgi:service/" + Multiplication.class.getName());

				result = multservice.multiply(number1, number2);
				break;

			}

			// The parsed values are echoed, so an input of "007" comes back as "7".
			postResults (writer, number1.toString(), number2.toString(), operation, result.toString(), "");
			
		} catch (NamingException e) {
			// Dump the stack.
			e.printStackTrace();
			postResults (writer, number1.toString(), number2.toString(), operation, result.toString(), "Calculator service unavailable, please try again later");
		}

	}

	/**
	 * An empty or null errorMessage suppresses the error heading.
	 */
	private void postResults(PrintWriter writer, String num1, String num2,  int operation, String result, String errorMessage){
		writer.println("<!DOCTYPE HTML>");
		writer.println("<html>");
		writer.println("<title>calculator</title>");
		writer.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\">");
		writer.println("</head>");
		writer.println("<body>");
		writer.println("<h1>IBM Rational Application Developer for WebSphere Software</h1>");
		writer.println("<h1>Sample Calculator!</h1>");
		
		if (errorMessage != null && errorMessage.length() > 0){
			writer.println("<h1>" + errorMessage + "!</h1>");
		}
		
		// The form posts back to this servlet, so each submission re-renders the page with the new
		// result.
		writer.println("<form action=\"/org.sample.calculator.web/CalculatorServlet\" method=\"post\">");
		
		writer.println("<input type=\"text\" name=\"num1\" size=\"5\" value=\"" + escapeHtml(num1) + "\">");
		writer.println("<select name=\"operation\">");
		
		// Marks the matching option so the chosen operation stays selected after submit.
		String opc1Select = "";
		if (operation == 1){
			opc1Select ="selected=\"selected\"";
		}
		writer.println("<option value=\"1\"" + opc1Select + ">+</option>");
		
		String opc2Select = "";
		if (operation == 2){
			opc2Select ="selected=\"selected\"";
		}
		writer.println("<option value=\"2\"" + opc2Select + ">x</option>");
		
		writer.println("</select>");
		writer.println("<input type=\"text\" name=\"num2\" size=\"5\" value=\"" + escapeHtml(num2) + "\">");
		writer.println("<input type=\"submit\" name=\"calculate\" value=\"=\" value=\"calculate\">");
		// Every caller passes an Integer's string here, so the result is written without escaping.
		writer.println("<label>" + result + "</label>");
		writer.println("</form>");
		
		writer.println("</body>");
	}

	// Escapes user-supplied text before it is written into an HTML attribute.
	private static String escapeHtml(String value){
		if (value == null){
			// A missing input is echoed as an empty box.
			return "";
		}
		// Each character is replaced once, so existing entities are not double-escaped; for
		// example "a<b" becomes "a&lt;b".
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			// The single quote is escaped too, so the text cannot end a single-quoted attribute.
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
