/*
 * Tests a calculator servlet end to end by launching a Karaf server from the karaf.home system
 * property and checking the HTML it returns. startKaraf polls the page until it serves a form, the
 * tests send GET and POST requests, and stopKaraf ends the server's whole process tree. All of
 * them share the static process and one HttpClient, and get and post both go through send.
 */
package org.sample.calculator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the Karaf that the build laid out under target/ and uses the calculator page as a browser would.
 */
public class CalculatorServletIT {

	private static final String PAGE = "http://localhost:8181/org.sample.calculator.web/CalculatorServlet";
	private static final String ERROR = "<h1>Unsupported operation, please try integer parameters!</h1>";
	private static final HttpClient client = HttpClient.newHttpClient();
	private static Process karaf;

	@BeforeClass
	public static void startKaraf() throws Exception {
		// inheritIO sends the server's output to this JVM's console.
		karaf = new ProcessBuilder(System.getProperty("karaf.home") + "/bin/karaf", "server").inheritIO().start();
		// The first start fetches the features from Maven Central.
		long deadline = System.currentTimeMillis() + 10 * 60 * 1000;
		// An IOException means nothing is listening yet, so it is ignored and the page is polled
		// again two seconds later.
		while (true) {
			try {
				if (get("").contains("<form")) {
					return;
				}
			} catch (IOException notYet) {
			}
			// The isAlive check stops the wait at once if the server exits, instead of waiting out
			// the ten minutes.
			if (System.currentTimeMillis() > deadline || !karaf.isAlive()) {
				fail("the calculator page did not come up");
			}
			Thread.sleep(2000);
		}
	}

	@AfterClass
	public static void stopKaraf() throws Exception {
		// The children are listed before the parent is destroyed, because once the parent has
		// exited they may no longer show up as its descendants.
		List<ProcessHandle> started = karaf.descendants().collect(Collectors.toList());
		started.forEach(ProcessHandle::destroy);
		karaf.destroy();
		// Waiting on each child and then the parent means the test run ends only after every
		// listed process has exited.
		for (ProcessHandle process : started) {
			process.onExit().join();
		}
		karaf.waitFor();
	}

	@Test
	public void showsTheEmptyForm() throws Exception {
		String page = get("");
		assertEquals("0", result(page));
		assertTrue(page.contains("name=\"num1\" size=\"5\" value=\"0\""));
		assertTrue(page.contains("name=\"num2\" size=\"5\" value=\"0\""));
		assertTrue(page.contains("<option value=\"1\"selected=\"selected\">+</option>"));
	}

	@Test
	public void adds() throws Exception {
		assertEquals("11", result(get("?num1=6&num2=5&operation=1")));
		// No operation means addition.
		assertEquals("-8", result(post("num1=-20&num2=12")));
	}

	@Test
	public void multiplies() throws Exception {
		// The leading zeros in 007 parse to 7, so the form echoes the value back as 7.
		String page = post("num1=007&num2=-3&operation=2");
		assertEquals("-21", result(page));
		assertTrue(page.contains("name=\"num1\" size=\"5\" value=\"7\""));
		assertTrue(page.contains("<option value=\"2\"selected=\"selected\">x</option>"));
	}

	@Test
	public void multipliesNegativesAndZero() throws Exception {
		assertEquals("-15", result(get("?num1=-3&num2=5&operation=2")));
		assertEquals("24", result(get("?num1=-4&num2=-6&operation=2")));
		assertEquals("0", result(get("?num1=0&num2=9&operation=2")));
	}

	@Test
	public void showsTheErrorPageForNonIntegers() throws Exception {
		// %22 decodes to a double quote, which the page must echo back escaped as &quot;.
		String page = get("?num1=a%22b&num2=5");
		assertTrue(page.contains(ERROR));
		assertTrue(page.contains("name=\"num1\" size=\"5\" value=\"a&quot;b\""));
		assertTrue(get("?num2=abc").contains("name=\"num1\" size=\"5\" value=\"\""));
		assertTrue(get("?num1=2&num2=3&operation=x").contains(ERROR));
	}

	private static String result(String page) {
		// (?s) lets the dots match newlines, so "<p><label>11</label></p>" reduces to "11". If the
		// page has no label, it comes back unchanged.
		return page.replaceAll("(?s).*<label>(.*)</label>.*", "$1");
	}

	private static String get(String query) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(PAGE + query)));
	}

	private static String post(String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(PAGE)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(BodyPublishers.ofString(form)));
	}

	private static String send(HttpRequest.Builder request) throws Exception {
		// The status code is never checked, so tests judge error pages only by their body.
		return client.send(request.build(), BodyHandlers.ofString()).body();
	}
}
