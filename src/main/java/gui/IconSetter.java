/*
 * Picks one drawable for a Wi-Fi preference row from the security string, band and signal
 * strength, and calls setIcon on the given Preference at most once. Networks that are neither
 * saved nor ignored get green for WPA2/EAP, orange for WPA/WEP and red for open; saved or ignored
 * ones get a blue family instead. Each family has a 2.4 GHz and a 5 GHz set of four signal levels.
 * security must not be null, because the first contains call would throw a NullPointerException.
 * The class keeps no state, so one instance can serve every row.
 */
package gui;

import android.preference.Preference;

import tmb.wifi.locater.R;

class IconSetter {

	/**
	 * WPA2 is tested before WPA because "WPA2" contains "WPA", so reversing the order would show
	 * WPA2 as orange. A security string with none of the keywords gets no icon. signalPercent
	 * steps: 70 and above is level 4, 40-69 level 3, 20-39 level 2, anything lower, including
	 * negatives, level 1. Example: signalPercent 55 at 2412 MHz gives enc_green_3.
	 */
	public void setIcon(Preference networkPref, String security, int signalPercent, int freq, boolean isWifiIgnore, boolean isWifiSaved) {

		// Icon setzen

		if(!isWifiIgnore && !isWifiSaved) {

			// Verschlüsselung

			if (security.contains("WPA2") || security.contains("EAP")) {

				// Unter 3000 MHZ (2.4 GHZ)
				if (freq < 3000) {
					// The < 70 and < 40 halves of the later tests are already implied by the
					// failed tests before them, so the ladder reads top-down with no gaps.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_green_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_green_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_green_2);
					} else {
						networkPref.setIcon(R.drawable.enc_green_1);
					}
				}

				// 5 GHZ (5000+ MHZ)
				else {
					// Any frequency of 3000 MHz or more lands here, not only 5000+; a 5180 MHz
					// network at 80 percent gets enc_green5_4.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_green5_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_green5_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_green5_2);
					} else {
						networkPref.setIcon(R.drawable.enc_green5_1);
					}
				}

			} else if ((security.contains("WPA") || security.contains("WEP"))) {

				// Unter 3000 MHZ (2.4 GHZ)
				if (freq < 3000) {
					// Reached only when WPA2 and EAP are both absent; for example, a WEP-only
					// string at 2437 MHz and 25 percent gives enc_orange_2.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_orange_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_orange_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_orange_2);
					} else {
						networkPref.setIcon(R.drawable.enc_orange_1);
					}
				}

				// 5 GHZ (5000+ MHZ)
				else {
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_orange5_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_orange5_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_orange5_2);
					} else {
						networkPref.setIcon(R.drawable.enc_orange5_1);
					}
				}

			} else if (security.contains("OPEN")) {

				// 2,4 GHz
				if (freq < 3000) {
					// Open networks match only on the OPEN keyword. A string with none of the
					// tested keywords skips every branch, so the preference keeps whatever icon it
					// already had.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.open_red_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.open_red_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.open_red_2);
					} else {
						networkPref.setIcon(R.drawable.open_red_1);
					}
				}

				// 5 GHz
				else {
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.open_red5_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.open_red5_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.open_red5_2);
					} else {
						networkPref.setIcon(R.drawable.open_red5_1);
					}
				}
			}

		} else {

			// Verschlüsselung

			if (security.contains("WPA2") || security.contains("EAP")) {

				// Unter 3000 MHZ (2.4 GHZ)
				if (freq < 3000) {
					// Either flag selects the blue set, so saved and ignored networks look the
					// same.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_blue_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_blue_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_blue_2);
					} else {
						networkPref.setIcon(R.drawable.enc_blue_1);
					}
				}

				// 5 GHZ (5000+ MHZ)
				else {
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_blue5_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_blue5_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_blue5_2);
					} else {
						networkPref.setIcon(R.drawable.enc_blue5_1);
					}
				}

			} else if ((security.contains("WPA") || security.contains("WEP"))) {

				// Unter 3000 MHZ (2.4 GHZ)
				if (freq < 3000) {
					// WPA and WEP map to the same enc_blue drawables as WPA2/EAP, so the blue set
					// only tells encrypted from open. Example: WEP at 2437 MHz and 75 percent
					// gives enc_blue_4.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_blue_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_blue_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_blue_2);
					} else {
						networkPref.setIcon(R.drawable.enc_blue_1);
					}
				}

				// 5 GHZ (5000+ MHZ)
				else {
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.enc_blue5_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.enc_blue5_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.enc_blue5_2);
					} else {
						networkPref.setIcon(R.drawable.enc_blue5_1);
					}
				}

			} else if (security.contains("OPEN")) {

				// 2,4 GHz
				if (freq < 3000) {
					// Open networks in the blue set use the open_blue drawables, with the same
					// thresholds and the same 3000 MHz split as above.
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.open_blue_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.open_blue_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.open_blue_2);
					} else {
						networkPref.setIcon(R.drawable.open_blue_1);
					}
				}

				// 5 GHz
				else {
					if (signalPercent >= 70) {
						networkPref.setIcon(R.drawable.open_blue5_4);
					} else if (signalPercent >= 40 && signalPercent < 70) {
						networkPref.setIcon(R.drawable.open_blue5_3);
					} else if (signalPercent >= 20 && signalPercent < 40) {
						networkPref.setIcon(R.drawable.open_blue5_2);
					} else {
						networkPref.setIcon(R.drawable.open_blue5_1);
					}
				}
			}
		}

	}
}
