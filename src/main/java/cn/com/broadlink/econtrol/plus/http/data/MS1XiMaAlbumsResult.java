/*
 * Parsed album answer: a BaseResult whose albums list starts empty, so an answer without albums
 * still gives a list to iterate.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums of the music player's online radio source: each with its small cover's address, its
 * title and its tags.
 */
public class MS1XiMaAlbumsResult extends BaseResult {

    private List<XiMaAlbumInfo> albums = new ArrayList<XiMaAlbumInfo>();

    public List<XiMaAlbumInfo> getAlbums() {
        return albums;
    }

    public void setAlbums(List<XiMaAlbumInfo> albums) {
        this.albums = albums;
    }

    /**
     * The field and accessor names keep the snake_case of cover_url_small. Renaming them changes
     * the property name that a JSON mapper binds to, and the value would then stay null.
     */
    public static class XiMaAlbumInfo {

        private String cover_url_small;

        private String title;

        /**
         * Tags arrive as one string, not a list; any splitting into single tags is left to the
         * caller.
         */
        private String tags;

        public String getCover_url_small() {
            return cover_url_small;
        }

        public void setCover_url_small(String cover_url_small) {
            this.cover_url_small = cover_url_small;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }
    }
}
