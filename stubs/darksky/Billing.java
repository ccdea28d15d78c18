package darksky;

/**
 * Stand-in for the SMS billing service, which cannot be reached here. It sends nothing and
 * answers unpaid; only a test's own call may set {@link #paid}.
 */
public class Billing {

	static boolean paid = false;

	static boolean purchase(int item) {
		return paid;
	}
}
