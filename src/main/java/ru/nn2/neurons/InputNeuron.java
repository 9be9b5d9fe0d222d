/*
 * Copies the input value to the output unchanged, and turns computing output and linking with a
 * layer into no-ops.
 */
package ru.nn2.neurons;

import java.util.ArrayList;

public class InputNeuron extends Neural {

    public InputNeuron() {
        links = new ArrayList<>();
    }

    @Override
    public void setInputValue(double inputValue) {
        super.setInputValue(inputValue);
        setOutputValue(inputValue);
    }

    @Override
    public void calculateOut() {

    }

    @Override
    public void linkWithLayer(ArrayList<Neural> layer) {

    }
}
