package com.lannoro.telephone.widget;

/**
 * Hands DrivingListener.getCallBack the ip to take out of the saved driver list.
 */
public interface ChangeDrivigList {

    String changeListData();
}
