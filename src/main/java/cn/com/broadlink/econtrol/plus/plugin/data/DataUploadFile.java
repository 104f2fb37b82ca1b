package cn.com.broadlink.econtrol.plus.plugin.data;

/**
 * The data of the app server's answer to a file upload. The bridge hands the answer's data to the
 * page as it came, so no field of it is read here.
 */
public class DataUploadFile {
}
