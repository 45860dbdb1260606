// Stand-in for Minecraft's net.minecraft.core.HolderSet (not served): plain, only what mc3 calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    boolean contains(Holder<T> holder);

    Holder<T> get(int index);

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    static <E, T> HolderSet<T> direct(Function<E, Holder<T>> holderGetter, Collection<E> values) {
        return new Direct<>(values.stream().map(holderGetter).toList());
    }

    static <T> HolderSet<T> empty() {
        return new Direct<>(List.of());
    }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        /**
         * Beyond the list lookup, this stub also counts a different holder with an equal key as
         * contained. Minecraft's direct set only checks the holders it actually holds.
         */
        @Override
        public boolean contains(Holder<T> holder) {
            if (contents.contains(holder)) return true;
            return holder.unwrapKey().isPresent() && contents.stream().anyMatch(h -> h.unwrapKey().equals(holder.unwrapKey()));
        }

        @Override
        public Holder<T> get(int index) {
            return contents.get(index);
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
