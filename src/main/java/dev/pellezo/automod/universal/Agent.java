package dev.pellezo.automod.universal;

import dev.pellezo.automod.core.json.JsonValue;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code -javaagent} entry: {@code -javaagent:<jar>=<config path>}. Loads the config, then
 * inserts calls to {@link Hooks} at the entry of the server methods that the compatibility matrix
 * names, and of Bukkit's event dispatch.
 */
public final class Agent {
    private static final String HOOKS = "dev/pellezo/automod/universal/Hooks";

    /** One method to instrument: the matrix version and key it came from. */
    private static final class Hook {
        final String version;
        final String key;
        final String method;
        final String descriptor;

        Hook(String version, String key, String method, String descriptor) {
            this.version = version;
            this.key = key;
            this.method = method;
            this.descriptor = descriptor;
        }
    }

    private Agent() {
    }

    /** A bad config throws here, which stops the JVM start with its message. */
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        Hooks.initialize(args);
        // Internal class name -> its hooks, in matrix order, so the first version that holds a
        // method is the one passed to Hooks.
        final Map<String, List<Hook>> hooks = new HashMap<String, List<Hook>>();
        add(hooks, "org.bukkit.plugin.SimplePluginManager", new Hook(null, "bukkit", "callEvent", "(Lorg/bukkit/event/Event;)V"));
        for (String version : Mappings.MATRIX.fields()) {
            JsonValue entry = Mappings.MATRIX.get(version);
            for (String key : entry.fields()) {
                JsonValue member = entry.get(key);
                // Only members with a descriptor are hooked; the others are reached by reflection.
                if (!member.has("descriptor")) continue;
                add(hooks, member.get("class").asString(""), new Hook(version, key,
                        member.get("method").asString(""), member.get("descriptor").asString("")));
            }
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                List<Hook> candidates = className == null ? null : hooks.get(className);
                if (candidates == null) return null;
                try {
                    return instrument(bytes, candidates);
                } catch (RuntimeException exception) {
                    // The class then loads unchanged.
                    Hooks.error(exception);
                    return null;
                }
            }
        });
    }

    private static void add(Map<String, List<Hook>> hooks, String className, Hook hook) {
        String internal = className.replace('.', '/');
        if (!hooks.containsKey(internal)) hooks.put(internal, new ArrayList<Hook>());
        hooks.get(internal).add(hook);
    }

    private static byte[] instrument(byte[] bytes, final List<Hook> candidates) {
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private int classVersion;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                classVersion = version & 0xFFFF;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, final String name, final String descriptor, String signature, String[] exceptions) {
                MethodVisitor visitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                for (final Hook hook : candidates) {
                    if (!hook.method.equals(name) || !hook.descriptor.equals(descriptor)) continue;
                    final boolean frames = classVersion >= Opcodes.V1_6;
                    return new MethodVisitor(Opcodes.ASM9, visitor) {
                        @Override
                        public void visitCode() {
                            super.visitCode();
                            prologue(mv, hook, descriptor, frames);
                        }
                    };
                }
                return visitor;
            }
        }, 0);
        return writer.toByteArray();
    }

    /** The call into Hooks placed before the method's own first instruction. */
    private static void prologue(MethodVisitor mv, Hook hook, String descriptor, boolean frames) {
        Type[] arguments = Type.getArgumentTypes(descriptor);
        Type result = Type.getReturnType(descriptor);
        Label proceed = new Label();
        if (hook.key.equals("bukkit")) {
            // Hooks.bukkit(event);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "bukkit", "(Ljava/lang/Object;)V", false);
        } else if (hook.key.equals("tick")) {
            // Hooks.tick(this);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "tick", "(Ljava/lang/Object;)V", false);
        } else if (hook.key.equals("login")) {
            // Object reason = Hooks.login(version, this, <last argument: the profile>);
            // if (reason != null) return (<return type>) reason;
            mv.visitLdcInsn(hook.version);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitVarInsn(Opcodes.ALOAD, slot(arguments, arguments.length - 1));
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "login",
                    "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
            mv.visitInsn(Opcodes.DUP);
            mv.visitJumpInsn(Opcodes.IFNULL, proceed);
            mv.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
            mv.visitInsn(Opcodes.ARETURN);
            mv.visitLabel(proceed);
            if (frames) mv.visitFrame(Opcodes.F_SAME1, 0, null, 1, new Object[] {"java/lang/Object"});
            mv.visitInsn(Opcodes.POP);
        } else {
            // if (Hooks.chat(version, this, key, name, new Object[] {arguments...})) return;
            mv.visitLdcInsn(hook.version);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitLdcInsn(hook.key);
            mv.visitLdcInsn(hook.method);
            mv.visitLdcInsn(arguments.length);
            mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            for (int index = 0; index < arguments.length; index++) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitLdcInsn(index);
                mv.visitVarInsn(arguments[index].getOpcode(Opcodes.ILOAD), slot(arguments, index));
                box(mv, arguments[index]);
                mv.visitInsn(Opcodes.AASTORE);
            }
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, HOOKS, "chat",
                    "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Z", false);
            mv.visitJumpInsn(Opcodes.IFEQ, proceed);
            // Chat hooks sit on void broadcast methods.
            mv.visitInsn(Opcodes.RETURN);
            mv.visitLabel(proceed);
            if (frames) mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
            // Keeps the method's own first frame, if any, at a later offset than this one.
            mv.visitInsn(Opcodes.NOP);
        }
    }

    /** The local variable slot of an argument; slot 0 holds this. */
    private static int slot(Type[] arguments, int index) {
        int slot = 1;
        for (int i = 0; i < index; i++) slot += arguments[i].getSize();
        return slot;
    }

    private static void box(MethodVisitor mv, Type type) {
        String owner;
        switch (type.getSort()) {
            case Type.BOOLEAN: owner = "java/lang/Boolean"; break;
            case Type.CHAR: owner = "java/lang/Character"; break;
            case Type.BYTE: owner = "java/lang/Byte"; break;
            case Type.SHORT: owner = "java/lang/Short"; break;
            case Type.INT: owner = "java/lang/Integer"; break;
            case Type.FLOAT: owner = "java/lang/Float"; break;
            case Type.LONG: owner = "java/lang/Long"; break;
            case Type.DOUBLE: owner = "java/lang/Double"; break;
            default: return;
        }
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";", false);
    }
}
