// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (not served): plain, only what mc3 calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public static final class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        int lightEmission;
        int lightBlock = -1;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties air() {
            isAir = true;
            return noCollision().replaceable();
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        /**
         * Minecraft takes a function of the block state here; this stub stores one fixed value.
         */
        public Properties lightLevel(int lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties lightBlock(int lightBlock) {
            this.lightBlock = lightBlock;
            return this;
        }
    }
}
