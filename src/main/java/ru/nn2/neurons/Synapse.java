/*
 * Holds one link to a source neuron and a mutable weight; the neuron is fixed at construction,
 * while the weight is set afterwards.
 */
package ru.nn2.neurons;

// A weighted link to another neuron.
public class Synapse {

    private final Neural linkedNeuron;
    private double weight;

    public Synapse(Neural linkedNeuron, double weight) {
        this.linkedNeuron = linkedNeuron;
        this.weight = weight;
    }

    public Neural getLinkedNeuron() {
        return linkedNeuron;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
}
