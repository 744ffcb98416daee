package com.torbedex.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.stream.Collectors;

public class ToolBox {

	// Returns the text at url, lines joined with "\n", or "" on any failure.
	public static String getStringContent(String url) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new URL(url).openStream(), "UTF-8"))) {
			// reader.lines() splits on \n, \r or \r\n, so line ends come back as \n and a final
			// line break is dropped.
			return reader.lines().collect(Collectors.joining("\n"));
		} catch (Exception e) {
			return "";
		}
	}
}
