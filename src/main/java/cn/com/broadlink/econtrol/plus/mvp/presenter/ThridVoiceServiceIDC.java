package cn.com.broadlink.econtrol.plus.mvp.presenter;

/**
 * Which family the third-party voice services act on: the home page tells it each time the
 * user switches family.
 */
public final class ThridVoiceServiceIDC {

    private static final ThridVoiceServiceIDC INSTANCE = new ThridVoiceServiceIDC();

    private volatile String mFamilyId;

    private ThridVoiceServiceIDC() {
    }

    public static ThridVoiceServiceIDC getInstance() {
        return INSTANCE;
    }

    /** Makes familyId the family that voice commands go to. */
    public void switchFamily(String familyId) {
        mFamilyId = familyId;
    }

    /** The family voice commands go to, or null before any switch. */
    public String getFamilyId() {
        return mFamilyId;
    }
}
