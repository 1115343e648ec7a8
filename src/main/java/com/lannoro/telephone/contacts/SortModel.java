package com.lannoro.telephone.contacts;

/**
 * One row of the record or contact list: a name and its number.
 */
public class SortModel {

    /**
     * Both stay null until set; RecordAdapter then shows an empty line.
     */
    private String phoneName;
    private String phoneNumber;

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
