package ru.nn2.neurons;

import java.util.ArrayList;

// A sigmoid neuron; links are its incoming synapses from the previous layer.
public class Neural {

    protected ArrayList<Synapse> links = new ArrayList<>();
    private double inputValue;
    private double outputValue;
    private double nodeDelta;
    private double bias;

    public ArrayList<Synapse> getLinks() {
        return links;
    }

    public void setBias(double bias) {
        this.bias = bias;
    }

    public void setInputValue(double inputValue) {
        this.inputValue = inputValue;
    }

    public void updateInputValue(double value) {
        inputValue += value;
    }

    public double getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(double outputValue) {
        this.outputValue = outputValue;
    }

    public double getNodeDelta() {
        return nodeDelta;
    }

    public void setNodeDelta(double nodeDelta) {
        this.nodeDelta = nodeDelta;
    }

    public double activationFunction(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }

    /** The sigmoid's derivative expressed through its output. */
    public double derivativeActivationFunction(double out) {
        return out * (1.0 - out);
    }

    /** Links this neuron to every neuron of the previous layer with weight 0. */
    public void linkWithLayer(ArrayList<Neural> layer) {
        for (Neural n : layer)
            links.add(new Synapse(n, 0.0));
    }

    public void calculateOut() {
        setInputValue(bias);
        for (Synapse s : links)
            updateInputValue(s.getWeight() * s.getLinkedNeuron().getOutputValue());
        setOutputValue(activationFunction(inputValue));
    }

    /** Training is not done in the app, so a plain neuron keeps its delta. */
    public void calculateNodeDelta() {
    }
}
