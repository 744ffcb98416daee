package com.torbedex.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class ToolBox {

	// Returns the text at url, lines joined with "\n", or "" on any failure.
	public static String getStringContent(String url) {
		StringBuilder content = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL(url).openStream(), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (content.length() > 0) {
						content.append("\n");
					}
					content.append(line);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return "";
		}
		return content.toString();
	}
}
