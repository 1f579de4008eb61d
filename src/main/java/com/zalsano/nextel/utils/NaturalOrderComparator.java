/*
 * Orders strings so that digit runs compare by numeric value, so "a2" sorts before "a10". It walks
 * both strings in step, alternating a digit phase that parses each run into a long with a text
 * phase that compares characters, and falls back to String.compareTo when the first characters
 * differ in kind.
 */
package com.zalsano.nextel.utils;

public class NaturalOrderComparator {

	// Compares strings so that runs of digits are ordered by their numeric value.
	public static int compare(String a, String b) {

		// An empty string sorts before any non-empty one; two empty strings are equal.
		if (a.isEmpty() && b.isEmpty()) {
			return 0;
		}
		if (a.isEmpty()) {
			return -1;
		}
		if (b.isEmpty()) {
			return 1;
		}
		{
			char ca = a.charAt(0), cb = b.charAt(0);
			boolean fa = Character.isDigit(ca), fb = Character.isDigit(cb);
			
			if (fa != fb) {
				return a.compareTo(b);
			} else {
				int ia = 0, ib = 0;
				int na = a.length(), nb = b.length();
				// When state is true, both indices sit at the start of a digit run.
				boolean state = fa;
				while (true) {
					if (state) {
						long local_ia = 0;
						long local_ib = 0;
						do {
							ca = (a.charAt(ia));
							fa = (Character.isDigit(ca));
							if (fa) {
								local_ia = local_ia * 10 + (ca - '0');
							}
						} while (fa && ++ia < na);

						do {
							cb = (b.charAt(ib));
							fb = (Character.isDigit(cb));
							if (fb) {
								local_ib = local_ib * 10 + (cb - '0');
							}
						} while (fb && ++ib < nb);

						if (local_ia < local_ib) {
							return -1;
						}
						if (local_ia > local_ib) {
							return 1;
						}
						// The numbers are equal, so whichever string ran out here sorts first.
						if (ia == na && ib == nb) {
							return 0;
						}
						if (ia == na) {
							return -1;
						}
						if (ib == nb) {
							return 1;
						}
					} else {
						do {
							ca = a.charAt(ia);
							cb = b.charAt(ib);
							fa = !Character.isDigit(ca);
							fb = !Character.isDigit(cb);
							if (fa && fb) {
								{
									int local_result;
									if ((local_result = ca - cb) != 0) {
										return local_result;
									}
								}
							} else {
								if (fa != fb) {
									return ca - cb;
								}
							}
							ia++;
							ib++;
						} while (fa && ia < na && ib < nb);
						if (fa) {
							if (ia == na && ib == nb) {
								return 0;
							}
							if (ia == na) {
								return -1;
							}
							if (ib == nb) {
								return 1;
							}
						}
					}
					// The text phase stepped one past the first digit pair, so step back for the
					// digit phase; for "a2" vs "a10" both indices return to 1, and the runs 2 and
					// 10 then give -1.
					if (!state) {
						ia--;
						ib--;
					}
					state = !state;
				}

			}
		}

	};
}
