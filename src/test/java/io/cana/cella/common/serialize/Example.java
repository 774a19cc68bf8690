/*
 * Shows one User surviving a Kryo round trip through text and a Protostuff round trip through
 * bytes, printing each copy via toString.
 */
package io.cana.cella.common.serialize;

/**
 * README 示例：一个对象经 Kryo 和 Protostuff 往返.
 */
public class Example {

    public static class User {
        public String name;
        public int age;

        @Override
        public String toString() {
            return "User{name=" + name + ", age=" + age + "}";
        }
    }

    public static void main(String[] args) {
        User user = new User();
        user.name = "Ann";
        user.age = 30;

        User fromKryo = Kryo.fromString(Kryo.toString(user));
        System.out.println("Kryo: " + fromKryo);

        // Protostuff reads back only when told the target class.
        User fromProtostuff = Protostuff.fromByte(Protostuff.toByte(user), User.class);
        System.out.println("Protostuff: " + fromProtostuff);
    }
}
