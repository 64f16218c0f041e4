#!/bin/bash
# Run by the pom: puts the support aars' classes in target/classes and has aapt make R and target/app.ap_.
set -e
cd target
for a in aar/*.aar; do
  unzip -qo "$a" classes.jar -d x && unzip -qo x/classes.jar -d classes
done
unzip -qo aar/appcompat-v7.aar 'res/*' -d appcompat
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S appcompat/res \
  --extra-packages android.support.v7.appcompat -I /usr/share/android-framework-res/framework-res.apk -J r -F app.ap_
