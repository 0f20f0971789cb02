package com.quabelix.io;

import com.quabelix.model.Model;

/**
 * Stand-in for the com.quabelix library's licence check. There is no licence server here: this
 * stand-in refuses every key.
 */
public final class LicenseManager {

	public static LicenseManager getLicenseManager(Model model) {
		return new LicenseManager();
	}

	public boolean isLicenseKeyValid(String key) {
		return false;
	}
}
