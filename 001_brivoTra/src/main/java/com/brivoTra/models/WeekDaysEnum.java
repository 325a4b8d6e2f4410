package com.brivoTra.models;

import java.util.Objects;

/**
 * Enum for Week days.
 *
 */
public enum WeekDaysEnum {
    SUN(1, "Sun"),
    MON(2, "Mon"),
    TUE(3, "Tue"),
    WED(4, "Wed"),
    THU(5, "Thu"),
    FRI(6, "Fri"),
    SAT(7, "Sat");

    private Integer day;
    private String dayInString;

    WeekDaysEnum(Integer day, String dayInString) {
        this.day = day;
        this.dayInString = dayInString;
    }

    public Integer getDay() {
        return day;
    }

    public String getDayInString() {
        return dayInString;
    }

    /**
     * To get the short week day name for a day number.
     *
     * @param day day number, 1 for Sunday to 7 for Saturday.
     * @return week day, or null if no day matches.
     */
    public static String getDayOfWeek(Integer day) {
        for (WeekDaysEnum value : WeekDaysEnum.values()) {
            if (Objects.equals(value.getDay(), day)) {
                return value.getDayInString();
            }
        }
        return null;
    }
}
