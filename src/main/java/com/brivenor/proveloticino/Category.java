/*
 * Holds one category's icon reference, its default label and four translations, its numeric id and
 * a selection flag that the list adapters read and clear. getLabel picks the translation for the
 * language in Costanti.currentLang and falls back to the default label.
 */
package com.brivenor.proveloticino;

public class Category {
    String icon;
    String label;
    String label_en;
    String label_fr;
    String label_it;
    String label_de;
    int idCategory;

    /**
     * New categories start unselected.
     */
    boolean isSelected = false;

    public int getIdCategory() {
        return idCategory;
    }

    public void setIdCategory(int idCategory) {
        this.idCategory = idCategory;
    }

    public String getLabel_de() {
        return label_de;
    }

    public String getLabel_en() {
        return label_en;
    }

    public String getLabel_fr() {
        return label_fr;
    }

    public String getLabel_it() {
        return label_it;
    }

    public void setLabel_de(String label_de) {
        this.label_de = label_de;
    }

    public void setLabel_en(String label_en) {
        this.label_en = label_en;
    }

    public void setLabel_fr(String label_fr) {
        this.label_fr = label_fr;
    }

    public void setLabel_it(String label_it) {
        this.label_it = label_it;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * A null or "en" language, or any code other than "it", "de" and "fr", selects the English
     * label. For example, with currentLang "de" and an empty label_de, the default label is
     * returned; with "es", label_en is used.
     */
    public String getLabel() {
        String ret = "";
        if (Costanti.currentLang != null && !Costanti.currentLang.equals("en")) {
            if (Costanti.currentLang.equals("it")) {
                ret = getLabel_it();
            } else if (Costanti.currentLang.equals("de")) {
                ret = getLabel_de();
            } else if (Costanti.currentLang.equals("fr")) {
                ret = getLabel_fr();
            } else {
                ret = getLabel_en();
            }
        } else {
            ret = getLabel_en();
        }

        // fall back to the default label when no translation is available
        if(ret == null || ret.isEmpty()) ret = label;
        return ret;
    }
}
