// Stand-in for Easemob's Chinese-to-pinyin helper, on the platform's ICU transliterator.
package com.easemob.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

public class HanziToPinyin {
	private static HanziToPinyin instance;
	private final Transliterator transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");

	public static class Token {
		public String target;
	}

	public static synchronized HanziToPinyin getInstance() {
		if (instance == null) {
			instance = new HanziToPinyin();
		}
		return instance;
	}

	/** One token per character: its pinyin (without tones) or, for other characters, itself. */
	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		for (int i = 0; i < input.length(); i++) {
			Token token = new Token();
			token.target = transliterator.transliterate(input.substring(i, i + 1));
			tokens.add(token);
		}
		return tokens;
	}
}
