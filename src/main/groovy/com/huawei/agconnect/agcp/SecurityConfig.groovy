package com.huawei.agconnect.agcp

import com.android.builder.model.ClassField

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

/**
 * Protects the config values for values.xml: each value is encrypted with AES-GCM under a fresh
 * random key, stored as Base64 of nonce and ciphertext. The key is written as two entries of its
 * own, a random component and the key XOR that component.
 */
class SecurityConfig {
    static final String COMPONENT_1 = 'agc_protect_component_1'
    static final String COMPONENT_2 = 'agc_protect_component_2'

    static Map<String, ClassField> encrypt(Map<String, ClassField> values) {
        SecureRandom random = new SecureRandom()
        byte[] key = new byte[32]
        byte[] component = new byte[32]
        random.nextBytes(key)
        random.nextBytes(component)
        byte[] masked = new byte[32]
        for (int i = 0; i < 32; i++) {
            masked[i] = (byte) (key[i] ^ component[i])
        }

        Map<String, ClassField> output = new LinkedHashMap<>()
        values.each { String name, ClassField entry ->
            byte[] nonce = new byte[12]
            random.nextBytes(nonce)
            Cipher cipher = Cipher.getInstance('AES/GCM/NoPadding')
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 'AES'), new GCMParameterSpec(128, nonce))
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8))
            byte[] sealed = cipher.doFinal(entry.value.getBytes(StandardCharsets.UTF_8))
            output.put(name, field(name, ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array()))
        }
        output.put(COMPONENT_1, field(COMPONENT_1, component))
        output.put(COMPONENT_2, field(COMPONENT_2, masked))
        return output
    }

    private static ClassField field(String name, byte[] bytes) {
        String text = Base64.encoder.encodeToString(bytes)
        return [getType: { 'String' }, getName: { name }, getValue: { text }] as ClassField
    }
}
