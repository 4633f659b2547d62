/*
 * Orders TimeStampToken objects by genTime, earliest first. Any other argument type throws
 * ClassCastException.
 */
package ru.ZalteVio.CAdES.timestamp;

import java.util.Comparator;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Упорядочивает штампы времени по возрастанию времени их создания.
 */
final class TimeStampComparator implements Comparator {

    public int compare(Object first, Object second) {
        return ((TimeStampToken) first).getTimeStampInfo().getGenTime().compareTo(
            ((TimeStampToken) second).getTimeStampInfo().getGenTime());
    }
}
