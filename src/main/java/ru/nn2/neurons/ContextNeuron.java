/*
 * Passes each input straight to its output. Its delta is the sum of each link's weight times the
 * linked neuron's delta, scaled by the activation derivative at its output. The delta is left
 * unchanged when there are no links. `linked` is only stored.
 */
package ru.nn2.neurons;

import java.util.ArrayList;

public class ContextNeuron extends Neural {

    private boolean linked;

    public ContextNeuron() {
        links = new ArrayList<>();
        linked = false;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    @Override
    public void updateInputValue(double value) {
        setInputValue(value);
        setOutputValue(value);
    }

    @Override
    public void calculateNodeDelta() {
        if (links.size() != 0) {
            double sum = 0.0;
            for (Synapse link : links) {
                sum += link.getWeight() * link.getLinkedNeuron().getNodeDelta();
            }
            setNodeDelta(sum * derivativeActivationFunction(getOutputValue()));
        }
    }
}
