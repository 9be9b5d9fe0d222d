/*
 * Reads a layered net from a stream and evaluates it forward. load rebuilds every layer:
 * first-layer neurons are input neurons, and each later neuron is linked to all neurons of the
 * previous layer, then given its weights in that order followed by its bias. process writes the
 * input values into the first layer and computes later layers in order, so each neuron reads
 * outputs already computed, then copies out the last layer's outputs.
 */
package ru.nn2.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

import ru.nn2.neurons.InputNeuron;
import ru.nn2.neurons.Neural;
import ru.nn2.neurons.Synapse;

/**
 * A fully connected sigmoid net. Stream (big-endian, as DataInputStream reads it):
 * layers:int (input layer included), layers x size:int, then per non-input layer, per neuron:
 * size-of-previous-layer weights:double and bias:double.
 */
public class FeedForwardNN extends NeuronNet {

    private final ArrayList<ArrayList<Neural>> layers = new ArrayList<>();

    public FeedForwardNN() {
    }

    @Override
    public void load(DataInputStream in) throws IOException {
        // Clearing lets load run again on the same object; layers.get(i - 1) relies on the list
        // holding only layers read from this stream.
        layers.clear();
        int n = in.readInt();
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++)
            sizes[i] = in.readInt();
        for (int i = 0; i < n; i++) {
            ArrayList<Neural> layer = new ArrayList<>();
            for (int j = 0; j < sizes[i]; j++) {
                Neural nr = i == 0 ? new InputNeuron() : new Neural();
                if (i > 0) {
                    // Linking creates weight-0 synapses in the previous layer's order, and the
                    // reads overwrite them in that same order; e.g. a previous layer of 3 neurons
                    // means 3 weights and then 1 bias, so 4 doubles per neuron.
                    nr.linkWithLayer(layers.get(i - 1));
                    for (Synapse s : nr.getLinks())
                        s.setWeight(in.readDouble());
                    nr.setBias(in.readDouble());
                }
                layer.add(nr);
            }
            layers.add(layer);
        }
    }

    @Override
    public double[] process(double[] input) {
        ArrayList<Neural> first = layers.get(0);
        // The input array needs at least as many entries as the first layer; extra entries are
        // ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < first.size(); i++)
            first.get(i).setInputValue(input[i]);
        // Layers are computed from first to last because each neuron reads the outputs of the
        // layer before it.
        for (int i = 1; i < layers.size(); i++)
            for (Neural nr : layers.get(i))
                nr.calculateOut();
        ArrayList<Neural> last = layers.get(layers.size() - 1);
        double[] out = new double[last.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = last.get(i).getOutputValue();
        return out;
    }
}
