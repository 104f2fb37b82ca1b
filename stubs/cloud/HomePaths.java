/*
 * Stand-in for the vendor's app server (see CloudServer): the home page's paths. The weather of a
 * place is computed from its country, province and city codes, so the same place always gets the
 * same weather and a place without codes gets none.
 */
package cloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

final class HomePaths {

    /** Weather condition ids the app knows: clear, clouds, rain, thunderstorm, snow, fog. */
    private static final long[] CONDITIONS = {800, 801, 803, 500, 502, 211, 601, 741};
    private static final String[] CONDITION_NAMES = {"Clear", "Clouds", "Clouds", "Rain", "Rain", "Thunderstorm", "Snow", "Fog"};

    private HomePaths() {
    }

    static void register(CloudServer server) {
        server.handle("/base/weather/v1/query", request -> {
            JSONObject body = request.json();
            String country = body.getString("countrycode");
            String province = body.getString("provincecode");
            String city = body.getString("citycode");
            if (isEmpty(country) && isEmpty(province) && isEmpty(city)) {
                return CloudServer.error(-1, "no location");
            }
            int seed = (country + "_" + province + "_" + city).hashCode() & 0x7fffffff;
            int index = seed % CONDITIONS.length;

            JSONObject condition = new JSONObject();
            condition.put("id", CONDITIONS[index]);
            condition.put("main", CONDITION_NAMES[index]);
            condition.put("description", CONDITION_NAMES[index].toLowerCase());
            JSONArray conditions = new JSONArray();
            conditions.add(condition);

            JSONObject main = new JSONObject();
            main.put("temp", -5 + (seed / 7) % 40 + ((seed / 3) % 10) / 10.0);
            main.put("humidity", 20 + (seed / 11) % 70);

            JSONObject weather = new JSONObject();
            weather.put("weather", conditions);
            weather.put("main", main);
            JSONObject answer = CloudServer.ok();
            answer.put("weather", weather);
            return answer;
        });
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
