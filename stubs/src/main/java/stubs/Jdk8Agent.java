package stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Stand-in for a Java 8 runtime, which these machines lack: a java agent that lets Elasticsearch 1.x
 * start on Java 9+. In class JvmInfo only, it turns the call RuntimeMXBean.getBootClassPath(), which
 * throws there, into RuntimeMXBean.getClassPath().
 */
public class Jdk8Agent implements ClassFileTransformer {

	public static void premain(String args, Instrumentation instrumentation) {
		instrumentation.addTransformer(new Jdk8Agent());
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
		if (!"org/elasticsearch/monitor/jvm/JvmInfo".equals(className)) {
			return null;
		}
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(reader, 0);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
				return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
					@Override
					public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean isInterface) {
						if ("java/lang/management/RuntimeMXBean".equals(owner) && "getBootClassPath".equals(name)) {
							name = "getClassPath";
						}
						super.visitMethodInsn(opcode, owner, name, desc, isInterface);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}
}
