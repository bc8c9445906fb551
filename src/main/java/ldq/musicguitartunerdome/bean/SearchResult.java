/*
 * Holds a list of entries, each a name, a tune and a vote string plus seven string objects, one
 * field per string position. Each of the seven fields has its own subclass of StringBean. An entry
 * is Serializable, and so are its string objects through StringBean, so the whole entry can be
 * serialised as one object. The list starts empty rather than null.
 */
package ldq.musicguitartunerdome.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 曲目列表 (api/list/songs)，每首曲目带七根弦的音高
 */
public class SearchResult {

    // 刷新时会先 clear，所以初始不能为 null
    private List<DataBean> data = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so clearing it or adding through it changes this result.
     */
    public List<DataBean> getData() {
        return data;
    }

    /**
     * 放进 Intent 的 "DataBean" 传给调音页，所以要 Serializable
     */
    public static class DataBean implements Serializable {

        /**
         * Name, tune and vote are all strings, vote included, so any count it holds arrives as
         * text.
         */
        private String name;
        private String tune;
        private String vote;
        /**
         * The seven fields have capitalised names and separate types. The types add nothing to
         * StringBean, so all seven hold the same base, name and power data.
         */
        private OneStringBean OneString;
        private TwoStringBean TwoString;
        private ThreeStringBean ThreeString;
        private FourStringBean FourString;
        private FiveStringBean FiveString;
        private SixStringBean SixString;
        private SevenStringBean SevenString;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTune() {
            return tune;
        }

        public void setTune(String tune) {
            this.tune = tune;
        }

        public String getVote() {
            return vote;
        }

        public void setVote(String vote) {
            this.vote = vote;
        }

        public OneStringBean getOneString() {
            return OneString;
        }

        /**
         * Each setter assigns the capitalised field directly, since the parameter name differs
         * from it only in case.
         */
        public void setOneString(OneStringBean oneString) {
            OneString = oneString;
        }

        public TwoStringBean getTwoString() {
            return TwoString;
        }

        public void setTwoString(TwoStringBean twoString) {
            TwoString = twoString;
        }

        public ThreeStringBean getThreeString() {
            return ThreeString;
        }

        public void setThreeString(ThreeStringBean threeString) {
            ThreeString = threeString;
        }

        public FourStringBean getFourString() {
            return FourString;
        }

        public void setFourString(FourStringBean fourString) {
            FourString = fourString;
        }

        public FiveStringBean getFiveString() {
            return FiveString;
        }

        public void setFiveString(FiveStringBean fiveString) {
            FiveString = fiveString;
        }

        public SixStringBean getSixString() {
            return SixString;
        }

        public void setSixString(SixStringBean sixString) {
            SixString = sixString;
        }

        public SevenStringBean getSevenString() {
            return SevenString;
        }

        public void setSevenString(SevenStringBean sevenString) {
            SevenString = sevenString;
        }

        /**
         * 一根弦，音高 = 标准音 / base * 1.059463^power
         */
        public static class OneStringBean extends StringBean {
        }

        /**
         * Empty subclass that gives this string position its own type while sharing StringBean's
         * fields and Serializable support.
         */
        public static class TwoStringBean extends StringBean {
        }

        public static class ThreeStringBean extends StringBean {
        }

        public static class FourStringBean extends StringBean {
        }

        public static class FiveStringBean extends StringBean {
        }

        public static class SixStringBean extends StringBean {
        }

        public static class SevenStringBean extends StringBean {
        }
    }
}
