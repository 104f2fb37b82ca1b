package cn.com.broadlink.econtrol.plus.weather.data;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import java.util.List;

/**
 * Answer of the weather query: the current weather at the place asked for.
 */
public class GetWeatherResult extends BaseResult {

    private WeatherInfo weather;

    public WeatherInfo getWeather() {
        return weather;
    }

    public void setWeather(WeatherInfo weather) {
        this.weather = weather;
    }

    /**
     * The current weather: its conditions (the first is the main one) and the readings.
     */
    public static class WeatherInfo {

        private List<Weather> weather;
        private Main main;

        public List<Weather> getWeather() {
            return weather;
        }

        public void setWeather(List<Weather> weather) {
            this.weather = weather;
        }

        public Main getMain() {
            return main;
        }

        public void setMain(Main main) {
            this.main = main;
        }
    }

    /**
     * A weather condition: its id (the code the app maps to an icon and a name), short name and
     * description.
     */
    public static class Weather {

        private long id;
        private String main;
        private String description;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getMain() {
            return main;
        }

        public void setMain(String main) {
            this.main = main;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * The readings: temperature in degrees Celsius and relative humidity in percent.
     */
    public static class Main {

        private double temp;
        private double humidity;

        public double getTemp() {
            return temp;
        }

        public void setTemp(double temp) {
            this.temp = temp;
        }

        public double getHumidity() {
            return humidity;
        }

        public void setHumidity(double humidity) {
            this.humidity = humidity;
        }
    }
}
