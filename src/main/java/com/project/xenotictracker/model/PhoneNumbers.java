package com.project.xenotictracker.model;

/**
 * The three SOS numbers sent as JSON in the phoneNumbers field of /api/sosNumber:
 * {"number1": "...", "number2": "...", "number3": "..."}. An empty slot is "".
 */
public class PhoneNumbers {
    private String number1;
    private String number2;
    private String number3;

    public PhoneNumbers(String number1, String number2, String number3) {
        this.number1 = number1;
        this.number2 = number2;
        this.number3 = number3;
    }
}
