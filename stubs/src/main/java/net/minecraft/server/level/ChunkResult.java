// Stand-in for Minecraft's net.minecraft.server.level.ChunkResult (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.server.level;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the message as a plain string, where Minecraft's Fail holds a Supplier of it that is read
 * only when getError is called.
 */
public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String error) {
        return new Fail<>(error);
    }

    boolean isSuccess();

    @Nullable T orElse(@Nullable T fallback);

    @Nullable String getError();

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return true;
        }

        @Override
        public T orElse(@Nullable T fallback) {
            return value;
        }

        @Override
        public @Nullable String getError() {
            return null;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public boolean isSuccess() {
            return false;
        }

        @Override
        public @Nullable T orElse(@Nullable T fallback) {
            return fallback;
        }

        @Override
        public String getError() {
            return error;
        }
    }
}
