package com.project.xenotictracker.model;

/**
 * Which SOS numbers to clear, sent as JSON in the delete field of /api/sosNumber:
 * {"number1": true, "number2": false, "number3": false}.
 */
public class DeletePhone {
    private boolean number1;
    private boolean number2;
    private boolean number3;

    public void setNumber1(boolean number1) {
        this.number1 = number1;
    }

    public void setNumber2(boolean number2) {
        this.number2 = number2;
    }

    public void setNumber3(boolean number3) {
        this.number3 = number3;
    }
}
