/*
 * Runs one sample search over the content field of one index, highlighting matches with the
 * markers a and b, and prints up to twenty hits as JSON.
 */
package com.zennevio.iepe.test;

import com.zennevio.iepe.es.ESOperator;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class Main {
	public static void main(String[] args) throws Exception {
		List<Map<String, Object>> list = ESOperator.selectData("juhewang", "juhewang", "ziduan", new String[]{"content"}, new String[]{"content"}, "a", "b", 0, 20);
		System.out.println(JSONArray.fromObject(list).toString());
	}
}
