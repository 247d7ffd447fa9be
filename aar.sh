# Unpacks each AAR dependency into target/classes and makes R for the app and each AAR with Debian's aapt.
mkdir -p target/aar;cd target;r=$1;shift
for a in ${*//[][,]/};do IFS=: read g n t v s<<<$a;[ $t = aar ]||continue
d=aar/$n;unzip -qo $r/${g//.//}/$n/$v/$n-$v.aar -d $d;unzip -qo $d/classes.jar -d classes
[ -d $d/res ]&&S+=" -S $d/res"&&P+=:$(grep -oP 'package="\K[^"]*' $d/AndroidManifest.xml);done
sed -i 's/<id /<item type="id" /;s/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/*.xml
aapt p -fm --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S -J classes -F res.apk --extra-packages ${P:1}
javac $(find classes -name R.java)
