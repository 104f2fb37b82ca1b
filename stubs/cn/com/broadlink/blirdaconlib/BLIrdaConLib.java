/* Stand-in for the vendor SDK's BLIrdaConLib (not served by any registry), for this JVM build:
 * reads an air-conditioner code library (a JSON file, see BLIrdaConProduct) and builds an IR
 * frame from it and a state: "AC", key, frequency, power, mode, temperature (kept inside the
 * library's range), wind speed, wind direction, hour, minute, checksum. */
package cn.com.broadlink.blirdaconlib;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class BLIrdaConLib {

    public BLIrdaConProduct irda_con_get_info(String path) {
        try {
            File file = new File(path);
            if (!file.isFile()) {
                return null;
            }
            return JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8),
                    BLIrdaConProduct.class);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] irda_low_data_output(String path, int key, int freq, BLIrdaConState state) {
        BLIrdaConProduct product = irda_con_get_info(path);
        if (product == null || state == null) {
            return null;
        }
        int temperature = state.temperature;
        if (product.max_temperature > 0) {
            temperature = Math.max(product.min_temperature, Math.min(product.max_temperature, temperature));
        }
        int[] values = {'A', 'C', key, freq, state.status, state.mode, temperature, state.wind_speed,
                state.wind_direct, state.hour, state.minute};
        byte[] frame = new byte[values.length + 1];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            sum += values[i] & 0xff;
        }
        frame[values.length] = (byte) sum;
        return frame;
    }
}
