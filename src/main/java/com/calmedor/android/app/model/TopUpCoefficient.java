package com.calmedor.android.app.model;

public class TopUpCoefficient {
    public int coefficient; // множитель
    public int start;       // начало промежутка
    public int end;         // конец промежутка

}
