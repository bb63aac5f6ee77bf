/*
 * Checks that JsonDatas appends each parsed item to the list kept for its source, as compact JSON
 * text. An item that is not an object ends the parse and keeps what came before it. Unparseable
 * input adds nothing and does not throw.
 */
package net.torverex.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonDatasTest {

	@Test
	public void listsGrowPerSourceUntilClearedAndKeepWhatParsedBeforeAnError() throws Exception {
		// The lists are static and shared, so clearing first keeps items from other tests out of
		// the counts.
		JsonDatas.clear();
		JsonDatas.addWeibojsonDatas("{\"data\":{\"info\":[{\"id\":1},{\"id\":2}]}}");
		JsonDatas.addWeibojsonDatas("{\"data\":{\"info\":[{\"id\":3}]}}");
		// Only {"id":9} survives, because "broken" stops the loop before {"id":10}.
		JsonDatas.addQWWeibojsonDatas("{\"data\":{\"info\":[{\"id\":9},\"broken\",{\"id\":10}]}}");
		JsonDatas.addQWWeibojsonDatas("not json");

		assertEquals(3, JsonDatas.weiboItems.size());
		assertEquals(3, new JSONObject(JsonDatas.weiboItems.get(2)).getInt("id"));
		assertEquals(Arrays.asList("{\"id\":9}"), JsonDatas.qwweiboItems);

		JsonDatas.clear();
		assertEquals(0, JsonDatas.weiboItems.size());
		assertEquals(0, JsonDatas.qwweiboItems.size());
	}
}
