// Stand-in for Minecraft's net.minecraft.world.entity.EntityType (not served): plain, only what mc3 calls.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public final class EntityType<T extends Entity> {
    /**
     * Each mob type here builds a plain Mob, while Minecraft creates a dedicated class for each,
     * such as Pig or Zombie.
     */
    public static final EntityType<Mob> PIG = register("pig", Mob::new, MobCategory.CREATURE);
    public static final EntityType<Mob> SHEEP = register("sheep", Mob::new, MobCategory.CREATURE);
    public static final EntityType<Mob> COW = register("cow", Mob::new, MobCategory.CREATURE);
    public static final EntityType<Mob> CHICKEN = register("chicken", Mob::new, MobCategory.CREATURE);
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, MobCategory.MONSTER);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, MobCategory.MONSTER);
    public static final EntityType<Mob> BAT = register("bat", Mob::new, MobCategory.AMBIENT);
    public static final EntityType<Mob> SQUID = register("squid", Mob::new, MobCategory.WATER_CREATURE);
    public static final EntityType<Entity> PLAYER = register("player", (type, level) -> null, MobCategory.MISC);
    private final EntityFactory<T> factory;
    private final MobCategory category;

    private EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    public static void bootstrap() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, MobCategory category) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory, category));
    }

    public static Identifier getKey(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    public MobCategory getCategory() {
        return category;
    }

    public @Nullable T create(Level level) {
        return factory.create(this, level);
    }

    @Override
    public String toString() {
        return "EntityType{" + getKey(this) + "}";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
