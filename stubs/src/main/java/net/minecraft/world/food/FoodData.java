// Stand-in for Minecraft 26.1 (net.minecraft.world.food.FoodData): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.food;

/** Hunger (0..20). */
public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(foodLevel, 20));
    }

    public boolean needsFood() {
        return foodLevel < 20;
    }

    public void eat(int nutrition) {
        foodLevel = Math.max(0, Math.min(foodLevel + nutrition, 20));
    }
}
