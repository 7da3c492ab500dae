/*
 * 苍穹平台的替身（stand-in for the Kingdee Cosmic platform）：多语言文本，这里只有一种语言。
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
