package cn.com.broadlink.econtrol.plus.db.dao;

import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Provinces and cities of the set-top-box provider list (ProvinceCityInfo): a province has
 * parentId 0, a city its province's id. Lists are sorted by pinyin; a query that finds nothing
 * gives an empty list.
 */
public class ProvinceCityInfoDao extends BaseDaoImpl<ProvinceCityInfo, Long> {

    private static final long NO_PARENT = 0;

    public ProvinceCityInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), ProvinceCityInfo.class);
    }

    /** Every province (parentId 0). */
    public List<ProvinceCityInfo> queryProvinceAllList() throws SQLException {
        return queryBuilder().orderBy("pinyin", true).where().eq("parentId", NO_PARENT).query();
    }

    /** The provinces whose pinyin starts with the letter (column pinyin, any case). */
    public List<ProvinceCityInfo> queryProvinceList(String letter) throws SQLException {
        return queryBuilder().orderBy("pinyin", true).where().eq("parentId", NO_PARENT).and()
                .like("pinyin", letter + "%").query();
    }

    /** The provinces with this name (column name), e.g. "广东" (without the 省 suffix). */
    public List<ProvinceCityInfo> queryProvinceListByName(String name) throws SQLException {
        return queryBuilder().orderBy("pinyin", true).where().eq("parentId", NO_PARENT).and()
                .eq("name", name).query();
    }

    /** Every city of the province (parentId = provinceId). */
    public List<ProvinceCityInfo> queryAllCityList(long provinceId) throws SQLException {
        return queryBuilder().orderBy("pinyin", true).where().eq("parentId", provinceId).query();
    }

    /** The cities of the province whose name in pinyin is pinyinName (columns pinyin, parentId). */
    public List<ProvinceCityInfo> queryCityList(String pinyinName, long provinceId) throws SQLException {
        return queryBuilder().orderBy("pinyin", true).where().eq("parentId", provinceId).and()
                .eq("pinyin", pinyinName).query();
    }

    /** Replaces the stored provinces with the cloud's list (cities stay). */
    public void createProvinceList(final List<ProvinceInfo> provinces) throws SQLException {
        if (provinces == null) {
            return;
        }
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DeleteBuilder<ProvinceCityInfo, Long> old = deleteBuilder();
                old.where().eq("parentId", NO_PARENT);
                old.delete();
                for (ProvinceInfo province : provinces) {
                    ProvinceCityInfo info = new ProvinceCityInfo();
                    info.setMyId(province.getProvinceid());
                    info.setParentId(NO_PARENT);
                    info.setName(province.getProvince());
                    info.setPinyin(pinyin(province.getProvince()));
                    info.setProvincecode(province.getProvincecode());
                    create(info);
                }
                return null;
            }
        });
    }

    /** Replaces the stored cities of the province with the cloud's list. */
    public void createCityList(final List<CityInfo> cities, final long provinceId) throws SQLException {
        if (cities == null) {
            return;
        }
        callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DeleteBuilder<ProvinceCityInfo, Long> old = deleteBuilder();
                old.where().eq("parentId", provinceId);
                old.delete();
                for (CityInfo city : cities) {
                    ProvinceCityInfo info = new ProvinceCityInfo();
                    info.setMyId(city.getCityid());
                    info.setParentId(provinceId);
                    info.setName(city.getCity());
                    info.setPinyin(pinyin(city.getCity()));
                    info.setCitycode(city.getCitycode());
                    create(info);
                }
                return null;
            }
        });
    }

    private static String pinyin(String name) {
        String pinyin = HanziToPinyin.getInstance().pinyin(name);
        return pinyin == null ? "" : pinyin;
    }
}
