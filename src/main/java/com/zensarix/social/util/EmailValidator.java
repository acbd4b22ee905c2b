package com.zensarix.social.util;

import java.util.regex.Pattern;

/**
 * Checks the syntax of an e-mail address: a local part, an '@' and a dotted domain.
 */
public class EmailValidator {

	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"^[A-Za-z0-9_+\\-]+(\\.[A-Za-z0-9_+\\-]+)*@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$");

	public boolean validate(String zEmail) {
		return zEmail != null && EMAIL_PATTERN.matcher(zEmail).matches();
	}
}
